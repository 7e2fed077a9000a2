/*
 * Exercises ExOneData against the server that StandInTest starts. Each test builds a client on a
 * session made from tokens signed in once for the class, empties the user's entries, then checks
 * one behaviour by what list and the typed reads give back. Async variants go through await, so a
 * callback result is compared like a return value. Json reads whole numbers as Long, so expected
 * values use long literals: an Integer never equals the Long that comes back.
 */
package com.welnolor.one.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.welnolor.one.ExOneException;
import com.welnolor.one.StandInTest;
import com.welnolor.one.auth.ExOneSession;
import com.welnolor.one.auth.ExOneTokens;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 to 12 of shared/jobs.md: the Data service, against the stand-in on localhost. */
public class ExOneDataTest extends StandInTest {

    /**
     * Static so that signInOnce runs the sign-in once per class rather than once per test.
     */
    private static ExOneTokens tokens;
    private ExOneData data;

    /**
     * JUnit runs the superclass's startStandIn first, so auth and base are already set when signIn
     * uses them.
     */
    @BeforeClass
    public static void signInOnce() throws Exception {
        tokens = signIn();
    }

    @Before
    public void emptyStore() throws Exception {
        data = new ExOneData(new ExOneSession(auth, tokens), base);
        // StandIn keeps entries in memory per user and client for the life of the server, and
        // every test signs in as the same user. Without this, keys written by an earlier test
        // would show up in list.
        for (String key : data.list().keySet()) data.remove(key);
    }

    @Test
    public void writeThenListEveryEntry() throws Exception {
        Map<String, Object> entries = new LinkedHashMap<>();
        entries.put("a", "x");
        // 2L, not 2: the value comes back through Json as a Long, and map equality treats Integer
        // 2 and Long 2 as different.
        entries.put("b", 2L);
        data.write(entries);
        data.write("c", true);
        Map<String, Object> expected = new LinkedHashMap<>(entries);
        expected.put("c", true);
        // Map equality ignores order, so this checks the set of entries, not the order they were
        // written in.
        assertEquals(expected, data.list());
        assertEquals(expected, ExOneDataTest.<Map<String, Object>>await(data::listAsync));
    }

    @Test
    public void writeAsyncStoresSingleKeysAndMaps() throws Exception {
        ExOneDataTest.<Void>await(cb -> data.writeAsync("k", "v", cb));
        ExOneDataTest.<Void>await(cb -> data.writeAsync(Collections.singletonMap("n", 1L), cb));
        assertEquals("v", data.read("k"));
        assertEquals(1L, data.read("n"));
    }

    @Test
    public void readsEachTypeAndNullForAbsentOrOtherType() throws Exception {
        Map<String, Object> entries = new LinkedHashMap<>();
        entries.put("s", "text");
        entries.put("n", 42L);
        entries.put("d", 2.5);
        entries.put("b", true);
        entries.put("m", Collections.singletonMap("x", 1L));
        entries.put("l", Arrays.asList("p", 3L));
        data.write(entries);
        assertEquals("text", data.readString("s"));
        // readString is expected to turn a number into its text rather than give null.
        assertEquals("42", data.readString("n"));
        assertEquals(Long.valueOf(42), data.readNumber("n"));
        // The double 2.5 is expected to come back from readNumber as Long 2, not as null.
        assertEquals(Long.valueOf(2), data.readNumber("d"));
        assertEquals(2.5, data.readDouble("d"), 0);
        assertEquals(Boolean.TRUE, data.readBoolean("b"));
        assertEquals(Collections.singletonMap("x", 1L), data.readMap("m"));
        assertEquals(Arrays.asList("p", 3L), data.readList("l"));
        assertEquals(42L, ExOneDataTest.<Object>await(cb -> data.readAsync("n", cb)));
        // From here on, a typed read of an absent key, or of a value of another type, is expected
        // to give null instead of throwing.
        assertNull(data.read("absent"));
        assertNull(data.readString("absent"));
        assertNull(data.readNumber("s"));
        assertNull(data.readDouble("b"));
        assertNull(data.readBoolean("s"));
        assertNull(data.readMap("l"));
        assertNull(data.readList("m"));
    }

    @Test
    public void removeDeletesOneKey() throws Exception {
        data.write("a", 1L);
        data.write("b", 2L);
        data.write("c", 3L);
        data.remove("a");
        ExOneDataTest.<Void>await(cb -> data.removeAsync("b", cb));
        assertEquals(Collections.singletonMap("c", 3L), data.list());
    }

    @Test
    public void incrementAddsAndSeedsFromZero() throws Exception {
        // An absent key counts as 0, so 0 + 5 gives 5, and the next call adds 2 to the stored 5,
        // giving 7.
        assertEquals(5, data.increment("absent", 5));
        assertEquals(7, data.increment("absent", 2));
        data.write("word", "seven");
        // A non-number value also counts as 0: 0 + 1 gives 1, and the key then holds the number 1
        // instead of the text.
        assertEquals(1, data.increment("word", 1));
        assertEquals(Long.valueOf(1), data.readNumber("word"));
    }

    @Test
    public void everyTokenSourceReachesTheSameData() throws Exception {
        data.write("k", "v");
        // The same access token is passed once as a plain string and once through a supplier, and
        // both must reach the entry written through the session.
        final String token = new ExOneSession(auth, tokens).accessToken();
        assertEquals("v", new ExOneData(token, base).read("k"));
        assertEquals("v", new ExOneData(() -> token, base).read("k"));
        // Nothing listens here: a request would give network_error instead.
        for (ExOneData noToken : Arrays.asList(new ExOneData("", "http://localhost:1"),
                new ExOneData(() -> null, "http://localhost:1"))) {
            // Status 0 with invalid_token shows the call gave up before any HTTP exchange, both
            // for an empty token and for a supplier giving null.
            try {
                noToken.list();
                fail();
            } catch (ExOneException e) {
                assertEquals("invalid_token", e.getCode());
                assertEquals(0, e.getStatus());
            }
        }
    }

    @Test
    public void serviceErrorsBecomeExOneException() throws Exception {
        // Each row holds a client, the expected error code and the expected HTTP status.
        Object[][] cases = {
            {new ExOneData("bad", base), "invalid_token", 401},
            {new ExOneData(tokens.getAccessToken(), base + "/nowhere"), "http_404", 404},
            {new ExOneData(tokens.getAccessToken(), "http://localhost:1"), "network_error", 0},
        };
        for (Object[] c : cases) {
            try {
                ((ExOneData) c[0]).list();
                fail();
            } catch (ExOneException e) {
                // The unknown path answers 404 without a JSON error field, which matches the http_
                // plus status form that Api.parseOrThrow gives such a body. A transport failure is
                // expected with status 0.
                assertEquals(c[1], e.getCode());
                assertEquals(c[2], e.getStatus());
                // Every error, including the fallback ones, must carry a non-empty message.
                assertFalse(e.getMessage().isEmpty());
            }
        }
    }
}

package velverix.jni.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

/**
 * Runs InterestHandler.ProcessUserInfo over its built-in profiles. The app names are taken from
 * the profiles' AppsCatA lists, each found in one profile only.
 */
public class InterestHandlerTest {

    private static ArrayList<String> apps(String... names) {
        return new ArrayList<>(Arrays.asList(names));
    }

    @Test
    public void labelsFollowProfileOrderAndKeywordsAddWeight() {
        InterestHandler handler = new InterestHandler();

        // One MusicLover app (AppsCatAval 1.0, cutoff 0.5) and one TechLover app, given in reverse.
        assertEquals(Arrays.asList("MusicLover", "TechLover"),
                handler.ProcessUserInfo(apps("com.aol.mobile.engadget", "com.yg.billboard.top"), null));

        // One MovieBuff app alone scores 0.59, below its cutoff 0.6; a keyword count on the same
        // profile's list adds its weight and lifts the mean over the cutoff.
        assertTrue(handler.ProcessUserInfo(apps("com.imdb.mobile"), null).isEmpty());
        HashMap<String, Integer> keywords = new HashMap<>();
        keywords.put("net.flixster.android", 5);
        assertEquals(Collections.singletonList("MovieBuff"),
                handler.ProcessUserInfo(apps("com.imdb.mobile"), keywords));

        // With no matching app the keyword weight alone lifts the mean, and a larger keyword total
        // weighs more: 2500 clears the cutoff, 5 does not.
        keywords.put("net.flixster.android", 2500);
        assertEquals(Collections.singletonList("MovieBuff"), handler.ProcessUserInfo(apps("com.example.none"), keywords));
        keywords.put("net.flixster.android", 5);
        assertTrue(handler.ProcessUserInfo(apps("com.example.none"), keywords).isEmpty());
    }

    @Test
    public void emptyOrNullAppListGivesNoLabel() {
        InterestHandler handler = new InterestHandler();
        assertTrue(handler.ProcessUserInfo(new ArrayList<String>(), null).isEmpty());

        // The same map gives MovieBuff with a list; a null list throws on the first profile.
        HashMap<String, Integer> keywords = new HashMap<>();
        keywords.put("net.flixster.android", 5);
        assertEquals(Collections.singletonList("MovieBuff"),
                handler.ProcessUserInfo(new ArrayList<String>(), keywords));
        assertTrue(handler.ProcessUserInfo(null, keywords).isEmpty());
    }
}

package nl.mivenix.util;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MutualLikeSortTest {

    /** Words are packed into lines shorter than the target; a word of the target's length is dropped. */
    @Test
    public void packsWordsIntoLinesAndDropsTooLongOnes() {
        MutualLikeSort sort = new MutualLikeSort(Arrays.asList("abcd", "0123456789", "efgh", "ij"), 10);
        assertEquals(Arrays.asList("abcd", "efgh", "ij"), sort.get());
    }
}

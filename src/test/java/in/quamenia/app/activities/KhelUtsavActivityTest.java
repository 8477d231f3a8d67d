/*
 * Runs the shared category-list checks on the Khel Utsav screen: its heading, the first and sixth
 * post titles, paging by five, and a refresh.
 */
package in.quamenia.app.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KhelUtsavActivityTest {

    @Test
    public void listsKhelUtsavPostsFiveAtATimeAndRefreshStartsAgain() throws Exception {
        AwardActivityTest.pagesAndRefreshes(KhelUtsavActivity.class, "Khel Utsav Events",
                "Khel Utsav opens with a cricket final", "Women's football final draws a big crowd");
    }
}

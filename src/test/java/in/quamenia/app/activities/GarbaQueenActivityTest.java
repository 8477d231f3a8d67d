package in.quamenia.app.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarbaQueenActivityTest {

    @Test
    public void listsGarbaQueenPostsFiveAtATimeAndRefreshStartsAgain() throws Exception {
        AwardActivityTest.pagesAndRefreshes(GarbaQueenActivity.class, "Garba Queen Events",
                "Garba Queen final: the winner is crowned", "College teams join the contest");
    }
}

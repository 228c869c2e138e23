/* Stand-in for MaterialShowcaseView's ShowcaseConfig (library not available here): the pause
   between one tip's dismissal and the next tip of a sequence. */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    private long delay;

    public void setDelay(long delayMillis) {
        delay = delayMillis;
    }

    public long getDelay() {
        return delay;
    }
}

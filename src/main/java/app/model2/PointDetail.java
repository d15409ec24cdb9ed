/*
 * Bundles a point's rating summary (average rate and number of rates), one CommentEntity in
 * playerCommentAndRate, a list of CommentEntity results, and a list of integer images.
 */
package app.model2;

import java.util.List;

public class PointDetail {
    public PointRate rateResult;
    public CommentEntity playerCommentAndRate;
    public List<CommentEntity> commentResults;
    public List<Integer> images;


    /**
     * PointRate is an inner class rather than a static one, so creating a PointRate needs an
     * enclosing PointDetail instance.
     */
    public class PointRate {
        public float rate;
        public int rateCount;

        @Override
        public String toString() {
            return "PointRateEntity{" +
                    "rate=" + rate +
                    ", rateCount=" + rateCount +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "PointDetailEntity{" +
                "rateResult=" + rateResult +
                ", playerCommentAndRate=" + playerCommentAndRate +
                ", commentResults=" + commentResults +
                ", images=" + images +
                '}';
    }
}

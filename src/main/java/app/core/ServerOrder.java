/*
 * Orders servers, or candidate sizes, by one of four rules chosen by kind. Kind 0 keys on whether
 * MainActivity.sameServer matches a node against the current server. Kinds 1 and 2 first defer to
 * another ServerOrder held in second, and only on a tie fall back to ping results in
 * MainActivity.pingMs. Any other kind ranks Size values by a score. Wrapping one ServerOrder in
 * another builds a multi-key sort in which each layer breaks the ties of the one inside it.
 */
package app.core;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.VlessNode;

import app.support.AppUtils;

import com.journeyapps.barcodescanner.Size;

import java.util.Comparator;

public final class ServerOrder implements Comparator {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Note the argument order: second comes first and first comes last, unlike the field order.
     */
    public ServerOrder(Object second, int kind, Object first) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    /**
     * Shortcut for kind 0 that pairs the activity with the raw text of the current server.
     */
    public ServerOrder(MainActivity mainActivity, String current) {
        this.kind = 0;
        this.first = mainActivity;
        this.second = current;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                String raw = ((VlessNode) left).getRaw();
                MainActivity mainActivity = (MainActivity) this.first;
                String current = (String) this.second;
                // Each side is mapped to !sameServer, so a matching node yields false and any
                // other yields true. AppUtils.compareNullsFirst then compares the two flags.
                return AppUtils.compareNullsFirst(Boolean.valueOf(!mainActivity.sameServer(raw, current)), Boolean.valueOf(!mainActivity.sameServer(((VlessNode) right).getRaw(), current)));
            case 1:
                Object inner = this.second;
                // second must hold a ServerOrder here, and its result stands unless it is 0.
                int compare = ((ServerOrder) inner).compare(left, right);
                if (compare == 0) {
                    Long leftPing = ((MainActivity) this.first).pingMs.get(((VlessNode) left).getRaw());
                    MainActivity activity = (MainActivity) this.first;
                    // Measured servers first, unmeasured next, failed ones last.
                    Integer rightRank = 0;
                    // A recorded non-negative ping ranks 0, a missing entry ranks 2 and a negative
                    // value ranks 3; rank 1 is never produced.
                    Integer leftRank = leftPing == null ? 2 : leftPing.longValue() < 0 ? 3 : 0;
                    Long rightPing = activity.pingMs.get(((VlessNode) right).getRaw());
                    if (rightPing == null) {
                        rightRank = 2;
                    } else if (rightPing.longValue() < 0) {
                        rightRank = 3;
                    }
                    compare = AppUtils.compareNullsFirst(leftRank, rightRank);
                }
                return compare;
            case 2:
                Object innerOrder = this.second;
                int compare2 = ((ServerOrder) innerOrder).compare(left, right);
                if (compare2 == 0) {
                    Long leftMs = ((MainActivity) this.first).pingMs.get(((VlessNode) left).getRaw());
                    // Missing and negative pings both become Long.MAX_VALUE, so they tie with each
                    // other and only real latencies are ordered by value. Example: 80 against 120
                    // compares 80 with 120, while an absent entry against a negative one gives 0.
                    Long leftValue = Long.MAX_VALUE;
                    if (leftMs != null && leftMs.longValue() < 0) {
                        leftMs = null;
                    }
                    if (leftMs != null) {
                        leftValue = leftMs;
                    }
                    Long rightMs = ((MainActivity) this.first).pingMs.get(((VlessNode) right).getRaw());
                    Long rightValue = Long.MAX_VALUE;
                    if (rightMs != null && rightMs.longValue() < 0) {
                        rightMs = null;
                    }
                    if (rightMs != null) {
                        rightValue = rightMs;
                    }
                    compare2 = AppUtils.compareNullsFirst(leftValue, rightValue);
                }
                return compare2;
            default:
                Size leftItem = (Size) left;
                Size rightItem = (Size) right;
                Size reference = (Size) this.first;
                scanner.ScoredScalingStrategy scorer = (scanner.ScoredScalingStrategy) this.second;
                float leftScore = scorer.score(leftItem, reference);
                // The arguments are swapped, so a higher score sorts first. With left = 0.9 and
                // right = 0.4, Float.compare(0.4, 0.9) is negative, so left comes first.
                return Float.compare(scorer.score(rightItem, reference), leftScore);
        }
    }
}

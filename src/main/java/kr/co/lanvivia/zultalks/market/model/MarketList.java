/*
 * Holds Market entries and finds the position of the first one whose _id equals a given string.
 */
package kr.co.lanvivia.zultalks.market.model;

import java.util.ArrayList;

public class MarketList extends ArrayList<Market> {

    public int indexOfName(String name) {

        for(int index = 0; index < size(); index++) {

            if(get(index)._id.equals(name)) {
                return index;
            }
        }

        // Returns -1 when no entry matches, which includes an empty list.
        return -1;
    }
}

/*
 * Holds AroundItem entries as a named list type.
 */
package kr.co.lanvivia.zultalks.around.model;

import java.util.ArrayList;

public class AroundItemList extends ArrayList<AroundItem> {

}

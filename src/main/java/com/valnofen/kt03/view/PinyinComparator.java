/*
 * Orders Remote items by their brand's sort letters, putting every "#" entry after all others and
 * treating two "#" entries as equal. For example, "A" against "#" gives -1.
 */
package com.valnofen.kt03.view;

import com.valnofen.kt03.business.codelibrary.bean.Remote;

import java.util.Comparator;

public class PinyinComparator implements Comparator<Remote> {
    @Override
    public int compare(Remote o1, Remote o2) {
        if (o2.getBrand().getSortLetters().equals("#")){
            return o1.getBrand().getSortLetters().equals("#") ? 0 : -1;
        } else if(o1.getBrand().getSortLetters().equals("#")){
            return 1;
        }else{
            return o1.getBrand().getSortLetters().compareTo(o2.getBrand().getSortLetters());
        }
    }
}

/*
 * Checks that sorting remotes with PinyinComparator orders them by their brands' sort letters.
 * Brands under "a" and "b" come first, and brands under "#" come last. X1 stays ahead of X2, as
 * they were listed.
 */
package com.valnofen.kt03.view;

import com.valnofen.kt03.business.codelibrary.bean.Brand;
import com.valnofen.kt03.business.codelibrary.bean.Remote;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Remotes sorted by their brands' sort letters, the brands under "#" last. */
public class PinyinComparatorTest {
    /**
     * Only the brand's sort letter is set, so that letter is the only input the comparator gets
     * from this test. The model is just a label for reading the order back.
     */
    private static Remote remote(String model, String sortLetters) {
        Brand brand = new Brand();
        brand.setSortLetters(sortLetters);
        Remote remote = new Remote();
        remote.setModel(model);
        remote.setBrand(brand);
        return remote;
    }

    @Test
    public void brandsUnderHashGoLastAndKeepTheirOrder() {
        List<Remote> remotes = new ArrayList<>(Arrays.asList(remote("X1", "#"), remote("B1", "b"), remote("X2", "#"), remote("A1", "a")));
        Collections.sort(remotes, new PinyinComparator());
        List<String> models = new ArrayList<>();
        for (Remote remote : remotes) {
            models.add(remote.getModel());
        }
        assertEquals(Arrays.asList("A1", "B1", "X1", "X2"), models);
    }
}

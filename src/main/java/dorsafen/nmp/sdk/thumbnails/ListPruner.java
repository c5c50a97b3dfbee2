/*
 * Thins a list by keeping every n-th element, where the step is the ceiling of the list size
 * divided by the target size.
 */
package dorsafen.nmp.sdk.thumbnails;

import java.util.ArrayList;
import java.util.List;

/**
 * Uniformly prunes elements of a List<T> keeping only a specified number of them
 */
class ListPruner<T> {

    /**
     * Ceiling division: 301 elements with a target of 150 give a step of 3, so indices 0, 3, … 300
     * are kept, which is 101 elements.
     */
    private int calculatePruneFactor(int sizeToPrune, int finalSize) {
        int pruneFactor = sizeToPrune / finalSize;
        if (sizeToPrune % finalSize != 0) {
            pruneFactor++;
        }

        return pruneFactor;
    }

    private List<T> pruneList(List<T> listToPrune, int finalSize) {
        int pruneFactor = calculatePruneFactor(listToPrune.size(), finalSize);
        List<T> prunedList = new ArrayList<T>();

        for (int i = 0; i < listToPrune.size(); i += pruneFactor) {
            prunedList.add(listToPrune.get(i));
        }

        return prunedList;
    }

    /**
     * A non-positive target returns an empty list before the null check runs; a list shorter than
     * the target is kept whole because its step is 1.
     */
    public List<T> prune(List<T> listToPrune, int finalSize) {
        if (finalSize <= 0) {
            return new ArrayList<T>();
        }

        if (listToPrune == null) {
            return null;
        }

        return pruneList(listToPrune, finalSize);
    }
}

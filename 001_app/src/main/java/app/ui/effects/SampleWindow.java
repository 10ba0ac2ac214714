/*
 * Holds a capacity, an outlier factor and a list pre-filled with windowSize zeros, plus a write
 * index and a count that both start at zero.
 */
package app.ui.effects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SampleWindow{
    public int capacity;
    public double outlierFactor;
    public List<Double> samples;
    public int nextIndex;
    public int count;

    public SampleWindow(int windowSize, double outlierFactor) {
        this.capacity = windowSize;
        this.outlierFactor = outlierFactor;
        List<Double>values = Collections.nCopies(windowSize, 0.0);
        // The list is copied into an ArrayList because Collections.nCopies returns an immutable
        // list.
        this.samples =  new ArrayList<>(values);
        this.nextIndex = 0;
        this.count = 0;
    }
}

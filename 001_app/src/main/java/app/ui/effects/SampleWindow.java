package app.ui.effects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SampleWindow{
    public int size;
    public double fillValue;
    public List<Double> samples;
    public int head;
    public int count;

    public SampleWindow(int windowSize, double fillValue) {
        this.size = windowSize;
        this.fillValue = fillValue;
        List<Double>values = Collections.nCopies(windowSize, 0.0);
        // Copied because nCopies returns an immutable list; the ArrayList allows set. A negative
        // windowSize throws.
        this.samples =  new ArrayList<>(values);
        this.head = 0;
        this.count = 0;
    }
}

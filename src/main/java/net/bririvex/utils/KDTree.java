package net.bririvex.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A k-d tree of points, each carrying a value, for nearest-neighbour look-ups (e.g. snapping a touch
 * to the nearest snap point). The distance measure is given by the subclass, e.g. {@link SqrEuclid}.
 * An optional size limit drops the oldest points once exceeded.
 */
public abstract class KDTree<T> {

    /** A found neighbour: its value and its distance (in the tree's measure) from the query point. */
    public static class Entry<T> {
        public final double distance;
        public final T value;

        Entry(double distance, T value) {
            this.distance = distance;
            this.value = value;
        }
    }

    /** Squared Euclidean distance. */
    public static class SqrEuclid<T> extends KDTree<T> {
        public SqrEuclid(int dimensions, Integer sizeLimit) {
            super(dimensions, sizeLimit);
        }

        @Override
        protected double pointDist(double[] a, double[] b) {
            double d = 0;
            for (int i = 0; i < a.length; i++) {
                double diff = a[i] - b[i];
                d += diff * diff;
            }
            return d;
        }

        @Override
        protected double axisDist(double delta) {
            return delta * delta;
        }
    }

    private static final class Node<T> {
        final double[] location;
        final T value;
        final long order;
        Node<T> left, right;

        Node(double[] location, T value, long order) {
            this.location = location;
            this.value = value;
            this.order = order;
        }
    }

    private final int fDimensions;
    private final Integer fSizeLimit;
    private Node<T> fRoot;
    private int fSize;
    private long fNextOrder;
    private final List<Node<T>> fNodes = new ArrayList<>();

    protected KDTree(int dimensions, Integer sizeLimit) {
        fDimensions = dimensions;
        fSizeLimit = sizeLimit;
    }

    protected abstract double pointDist(double[] a, double[] b);

    /** The distance contributed by a difference along one axis (a lower bound for the subtree beyond it). */
    protected abstract double axisDist(double delta);

    public int size() {
        return fSize;
    }

    public void addPoint(double[] location, T value) {
        if (location.length != fDimensions) {
            throw new IllegalArgumentException("Expected " + fDimensions + " coordinates, got " + location.length);
        }
        Node<T> node = new Node<>(location.clone(), value, fNextOrder++);
        fNodes.add(node);
        insert(node);
        fSize++;
        if (fSizeLimit != null && fSize > fSizeLimit) {
            // Drop the oldest point and rebuild from the rest.
            fNodes.remove(0);
            fRoot = null;
            fSize = 0;
            for (Node<T> n : fNodes) {
                n.left = n.right = null;
                insert(n);
                fSize++;
            }
        }
    }

    private void insert(Node<T> node) {
        if (fRoot == null) {
            fRoot = node;
            return;
        }
        Node<T> current = fRoot;
        int depth = 0;
        while (true) {
            int axis = depth % fDimensions;
            if (node.location[axis] < current.location[axis]) {
                if (current.left == null) {
                    current.left = node;
                    return;
                }
                current = current.left;
            } else {
                if (current.right == null) {
                    current.right = node;
                    return;
                }
                current = current.right;
            }
            depth++;
        }
    }

    /**
     * The count nearest points to location. With sequentialSorting the nearest comes first, else
     * the order is unspecified.
     */
    public List<Entry<T>> nearestNeighbor(double[] location, int count, boolean sequentialSorting) {
        // A max-heap on distance holding the best candidates found so far.
        PriorityQueue<Entry<T>> best = new PriorityQueue<>(Math.max(1, count),
                (a, b) -> Double.compare(b.distance, a.distance));
        if (count > 0) search(fRoot, 0, location, count, best);
        List<Entry<T>> result = new ArrayList<>(best);
        if (sequentialSorting) {
            Collections.sort(result, (a, b) -> Double.compare(a.distance, b.distance));
        }
        return result;
    }

    private void search(Node<T> node, int depth, double[] location, int count, PriorityQueue<Entry<T>> best) {
        if (node == null) return;
        double d = pointDist(location, node.location);
        if (best.size() < count) {
            best.add(new Entry<>(d, node.value));
        } else if (d < best.peek().distance) {
            best.poll();
            best.add(new Entry<>(d, node.value));
        }
        int axis = depth % fDimensions;
        double delta = location[axis] - node.location[axis];
        Node<T> near = delta < 0 ? node.left : node.right;
        Node<T> far = delta < 0 ? node.right : node.left;
        search(near, depth + 1, location, count, best);
        if (best.size() < count || axisDist(delta) < best.peek().distance) {
            search(far, depth + 1, location, count, best);
        }
    }
}

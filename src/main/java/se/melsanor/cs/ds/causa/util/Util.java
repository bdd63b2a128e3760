/*
 * Static helpers for the machine models. They draw random elements and random subsets from one
 * shared Random, find the smallest or largest machine under a pluggable size metric, and test id
 * and label membership over machine arrays. They also concatenate VM arrays and compute min, max,
 * sum, mean and median statistics over int arrays, long arrays and ArrayList<Long>. The composite
 * helpers build on the simple ones: containsAny, containsAll and countMembers call contains,
 * getMean calls getSum, and filterOutliers calls getMedian. Empty input is handled in two ways:
 * array statistics throw IllegalArgumentException, while the ArrayList<Long> versions return -1 or
 * 0 instead.
 */
package se.melsanor.cs.ds.causa.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import se.melsanor.cs.ds.causa.models.AbstractMachine;
import se.melsanor.cs.ds.causa.models.Machine;
import se.melsanor.cs.ds.causa.models.PhysicalMachine;
import se.melsanor.cs.ds.causa.models.VirtualMachine;

public class Util {
    /**
     * One unseeded generator serves every random helper here, so picks and subsets vary from run
     * to run.
     */
    private static final Random random = new Random();

    public static <T> T getRandom(T[] t) {
        // An empty array is rejected up front because random.nextInt(0) would throw. Otherwise the
        // index is uniform in [0, length).
        if (t.length < 1) {
            throw new IllegalArgumentException();
        }
        return t[random.nextInt(t.length)];
    }

    public static PhysicalMachine getRandomPM(HashSet<PhysicalMachine> machines) {
        // The set is copied to an array on every call, so the cost is linear in its size. An empty
        // set ends in getRandom's IllegalArgumentException.
        return getRandom(machines.toArray(new PhysicalMachine[machines.size()]));
    }

    public static VirtualMachine getRandomVM(HashSet<VirtualMachine> machines) {
        return getRandom(machines.toArray(new VirtualMachine[machines.size()]));
    }

    /**
     * Generate subsets of arrays, with random members.
     */
    public static <T> T[] getRandomSubset(T[] set, T[] subset) {
        // The caller-supplied subset array decides how many elements are drawn and is filled in
        // place. The length check guarantees src never runs empty before the last slot is filled.
        if (subset.length > set.length) {
            throw new IllegalArgumentException();
        }
        // The copy goes into an ArrayList because the list from Arrays.asList is fixed-size and
        // cannot remove. Removing from the copy draws without replacement and leaves the input
        // array untouched. For example, with set {a,b,c} and a subset of length 2, index 1 yields
        // b, and the second draw picks from {a,c}.
        ArrayList<T> src = new ArrayList<>(Arrays.asList(set));
        for (int i = 0; i < subset.length; ++i) {
            subset[i] = src.remove(random.nextInt(src.size()));
        }
        return subset;
    }

    public static PhysicalMachine[] getRandomSubset(PhysicalMachine[] physicalMachines, int nr) {
        // A negative nr fails with NegativeArraySizeException when the array is created, before
        // any drawing happens.
        return getRandomSubset(physicalMachines, new PhysicalMachine[nr]);
    }

    public static VirtualMachine[] getRandomSubset(VirtualMachine[] virtualMachines, int nr) {
        return getRandomSubset(virtualMachines, new VirtualMachine[nr]);
    }


    /**
     * Utility methods to find the smallest and largest machine, considering the
     * machines size with respect to the given size metric.
     */
    public static Machine getSmallest(Machine[] machines, Machine.SizeMetric sizeMetric) {
        if (machines.length < 1) {
            throw new IllegalArgumentException();
        }
        // The search starts from Double.MAX_VALUE so any ordinary size replaces it. The strict <
        // keeps the earliest machine when sizes tie.
        double min = Double.MAX_VALUE;
        Machine candidate = null;
        for (Machine machine : machines) {
            double size = sizeMetric.getSize(machine);
            if (size < min) {
                min = size;
                candidate = machine;
            }
        }
        return candidate;
    }
    public static Machine getLargest(Machine[] machines, Machine.SizeMetric sizeMetric) {
        if (machines.length < 1) {
            throw new IllegalArgumentException();
        }
        // The search starts from -Double.MAX_VALUE, the most negative finite double, and not from
        // Double.MIN_VALUE, which is the smallest positive one. Ties again keep the earliest
        // machine.
        double max = -Double.MAX_VALUE;
        Machine candidate = null;
        for (Machine machine : machines) {
            double size = sizeMetric.getSize(machine);
            if (size > max) {
                max = size;
                candidate = machine;
            }
        }
        return candidate;
    }

    public static Machine getSmallestByCPUCore(Machine[] machines) {
        // The size metric comes from a shared singleton in AbstractMachine, so these wrappers only
        // choose the metric.
        return getSmallest(machines, AbstractMachine.CPUCoreSizeMetric.SINGLETON);
    }

    public static Machine getSmallestByRAM(Machine[] machines) {
        return getSmallest(machines, AbstractMachine.RAMSizeMetric.SINGLETON);
    }

    public static Machine getLargestByCPUCore(Machine[] machines) {
        return getLargest(machines, AbstractMachine.CPUCoreSizeMetric.SINGLETON);
    }

    public static Machine getLargestByRAM(Machine[] machines) {
        return getLargest(machines, AbstractMachine.RAMSizeMetric.SINGLETON);
    }


    /**
     * Utility methods for checking membership in one or more PM's or VM's.
     */
    public static boolean contains(PhysicalMachine[] machines, PhysicalMachine.Label label) {
        // Every label of every machine is compared, and the scan returns at the first match.
        for (PhysicalMachine machine : machines) {
            for (PhysicalMachine.Label l : machine.getLabels()) {
                if (l.equals(label)) {
                    return true;
                }
            }
        }
        return false;
    }
    public static boolean contains(PhysicalMachine[] machines, PhysicalMachine.Id id) {
        for (PhysicalMachine machine : machines) {
            if (machine.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }
    public static boolean containsAny(PhysicalMachine[] machines, PhysicalMachine.Id[] ids) {
        // An empty ids array gives false here, while containsAll gives true for the same input.
        // Each id costs a full scan of machines.
        for (PhysicalMachine.Id id : ids) {
            if (contains(machines, id)) {
                return true;
            }
        }
        return false;
    }
    public static boolean containsAll(PhysicalMachine[] machines, PhysicalMachine.Id[] ids) {
        for (PhysicalMachine.Id id : ids) {
            if (!contains(machines, id)) {
                return false;
            }
        }
        return true;
    }
    public static int countMembers(PhysicalMachine[] machines, PhysicalMachine.Id[] ids) {
        // Each entry of ids is counted separately. For example, ids {x, x} with x present gives 2,
        // not 1.
        int sum = 0;
        for (PhysicalMachine.Id id : ids) {
            if (contains(machines, id)) {
                ++sum;
            }
        }
        return sum;
    }

    public static boolean contains(VirtualMachine[] machines, VirtualMachine.Id id) {
        for (VirtualMachine machine : machines) {
            if (machine.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }
    public static boolean containsAny(VirtualMachine[] machines, VirtualMachine.Id[] ids) {
        for (VirtualMachine.Id id : ids) {
            if (contains(machines, id)) {
                return true;
            }
        }
        return false;
    }
    public static boolean containsAll(VirtualMachine[] machines, VirtualMachine.Id[] ids) {
        for (VirtualMachine.Id id : ids) {
            if (!contains(machines, id)) {
                return false;
            }
        }
        return true;
    }
    public static int countMembers(VirtualMachine[] machines, VirtualMachine.Id[] ids) {
        int sum = 0;
        for (VirtualMachine.Id id : ids) {
            if (contains(machines, id)) {
                ++sum;
            }
        }
        return sum;
    }


    /**
     * Utility methods for checking membership of ID's in and id array.
     */
    public static boolean contains(PhysicalMachine.Id[] ids, PhysicalMachine.Id id) {
        // A null element in ids throws NullPointerException when equals is called on it.
        for (PhysicalMachine.Id other : ids) {
            if (other.equals(id)) {
                return true;
            }
        }
        return false;
    }
    public static boolean contains(VirtualMachine.Id[] ids, VirtualMachine.Id id) {
        for (VirtualMachine.Id other : ids) {
            if (other.equals(id)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Utility method for adding an element to an array.
     */
    public static VirtualMachine[] merge(VirtualMachine[] lhs, VirtualMachine rhs) {
        // A new array one longer than lhs is returned, with rhs in the last slot. Neither input is
        // modified, and the elements are shared references rather than copies.
        VirtualMachine[] rval = new VirtualMachine[lhs.length+1];
        System.arraycopy(lhs, 0, rval, 0, lhs.length);
        rval[lhs.length] = rhs;
        return rval;
    }
    public static VirtualMachine[] merge(VirtualMachine[] lhs, VirtualMachine[] rhs) {
        // lhs fills the front and rhs follows at offset lhs.length. For example, lengths 2 and 3
        // give a result of length 5 with rhs starting at index 2.
        VirtualMachine[] rval = new VirtualMachine[lhs.length+rhs.length];
        System.arraycopy(lhs, 0, rval, 0, lhs.length);
        System.arraycopy(rhs, 0, rval, lhs.length, rhs.length);
        return rval;
    }


    /**
     * Statistics utility for lists of various number types
     */
    public static int getMin(int[] values) {
        if (values.length < 1) { throw new IllegalArgumentException(); }
        // The running minimum is seeded with the first element, so no sentinel is needed.
        // Revisiting values[0] in the loop is harmless.
        int min = values[0];
        for (int value : values) {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }

    public static int getMax(int[] values) {
        if (values.length < 1) { throw new IllegalArgumentException(); }
        int max = values[0];
        for (int value : values) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    public static int getSum(int[] values) {
        // Totals wrap around silently on int overflow, as Java int arithmetic does, and getMean
        // inherits that.
        int sum = 0;
        for (int value : values) {
            sum += value;
        }
        return sum;
    }

    public static double getMean(int[] values) {
        if (values.length < 1) { throw new IllegalArgumentException(); }
        // The cast happens before the division so the mean is fractional. For example, {1, 2}
        // gives 1.5 rather than 1.
        return (double)getSum(values) / values.length;
    }

    public static int getMedian(int[] values) {
        if (values.length < 1) { throw new IllegalArgumentException(); }
        // The array is cloned so the caller's array stays in its original order. Index length/2 is
        // the middle element for odd lengths and the upper of the two middle elements for even
        // lengths, with no averaging. For example, {4,1,3,2} sorts to {1,2,3,4}, and index 2 gives
        // 3.
        int[] sorted = values.clone();
        Arrays.sort(sorted);
        return sorted[(sorted.length/2)];
    }


    /**
     * These long overloads follow the same rules as the int versions above: empty input throws,
     * the median is the upper middle element, and the sum wraps on overflow.
     */
    public static long getMin(long[] values) {
        if (values.length < 1) { throw new IllegalArgumentException(); }
        long min = values[0];
        for (long value : values) {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }

    public static long getMax(long[] values) {
        if (values.length < 1) { throw new IllegalArgumentException(); }
        long max = values[0];
        for (long value : values) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    public static long getSum(long[] values) {
        long sum = 0;
        for (long value : values) {
            sum += value;
        }
        return sum;
    }

    public static double getMean(long[] values) {
        if (values.length < 1) { throw new IllegalArgumentException(); }
        return (double)getSum(values) / values.length;
    }

    public static long getMedian(long[] values) {
        if (values.length < 1) { throw new IllegalArgumentException(); }
        long[] sorted = values.clone();
        Arrays.sort(sorted);
        return sorted[(sorted.length/2)];
    }


    public static long getMin(ArrayList<Long> values) {
        // Unlike the array versions, an empty list returns -1 here instead of throwing. A null
        // element throws NullPointerException when it is unboxed.
        if (values.isEmpty()) { return -1L; }
        long min = values.get(0);
        for (long value : values) {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }

    public static long getMax(ArrayList<Long> values) {
        if (values.isEmpty()) { return -1L; }
        long max = values.get(0);
        for (long value : values) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    public static long getSum(ArrayList<Long> values) {
        long sum = 0;
        for (long value : values) {
            sum += value;
        }
        return sum;
    }

    public static double getMean(ArrayList<Long> values) {
        // An empty list returns -1, matching getMin and getMax for lists.
        if (values.isEmpty()) { return -1; }
        return (double)getSum(values) / values.size();
    }

    public static long getMedian(ArrayList<Long> values) {
        // An empty list returns 0, unlike the -1 of the other list helpers, and filterOutliers
        // depends on this value.
        if (values.size() < 1) { return 0; }
        // Sorting a copied Long[] by natural order leaves the caller's list unreordered.
        Long[] sorted = values.toArray(new Long[values.size()]);
        Arrays.sort(sorted);
        return sorted[sorted.length/2];
    }


    public static ArrayList<Long> filterOutliers(ArrayList<Long> values) {
        long median = getMedian(values);
        // a median of 0 would make every value an outlier; values at the median are kept
        long limit = Math.max(median * 5, 1);

        ArrayList<Long> filtered = new ArrayList<>();
        ArrayList<Long> outliers = new ArrayList<>();
        // Only values strictly below the limit are kept, and they stay in their input order. For
        // example, a median of 10 gives a limit of 50: 49 is kept and 50 becomes an outlier. An
        // empty list gives a median of 0, a limit of 1 and an empty result.
        for (long value : values) {
            if (value < limit) {
                filtered.add(value);
            }
            else {
                outliers.add(value);
            }
        }
        // Every call prints this summary and each outlier to standard output, whether or not any
        // outliers were found.
        System.out.println("OUTLIER FILTERING");
        System.out.println("  #values:   " + values.size());
        System.out.println("  median:    " + median);
        System.out.println("  limit:     " + limit);
        System.out.println("  #outliers: " + outliers.size());
        for (long value : outliers) {
            System.out.println("    " + value);
        }

        return filtered;
    }
}

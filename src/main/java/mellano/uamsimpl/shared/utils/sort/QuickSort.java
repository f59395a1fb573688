package mellano.uamsimpl.shared.utils.sort;

/**
 * @product UAMS
 *
 */
public class QuickSort 
{
	/**
	 * Sort array by given lo-hi borders in ascending order.
	 * Null elements are placed after all other elements.
	 * 
	 * @param array
	 * 		list to be sorted
	 * @param lo
	 * 		low border
	 * @param hi
	 * 		high border
	 */
	public static void quicksort (String[] array, int lo, int hi)
	{
		// Sorts array[lo..hi] in place; a range with hi <= lo, such as one element, is left
		// unchanged.
		int i = lo, j = hi;
		if (hi > lo)
		{
			String pivot = array[(lo+hi)/2];
	
			while (i <= j)
			{
				// The i < hi and j > lo bounds keep both scans inside the range even when the
				// pivot is the extreme value.
				while (i < hi && lt(array[i],pivot))
					i++;
	
				while (j > lo && lt(pivot,array[j]))
					j--;
	
				if (i <= j) 
				{
					swap(array, i, j);
					i++;
					j--;
				}
			}
			if (lo < j) 
			{
				quicksort(array, lo, j);
			}
			if (i < hi) 
			{
				quicksort(array, i, hi);
			}
		}
	}
	
	/**
	 * A null is never less than anything, and any non-null is less than null, so nulls sort last
	 * and two nulls compare equal.
	 */
	private static boolean lt (String a,String b)
	{
		if (a == null)
			return false;
		if (b == null)
			return true;
		return a.compareTo(b) < 0;
	}
			
	private static void swap (String[] array, int i, int j)
	{
		String temp = array[i];
		array[i] = array[j];
		array[j] = temp;
    }
}

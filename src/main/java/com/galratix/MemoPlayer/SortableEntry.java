/*
 * Orders entries by name first, then by priority, with random as the last tie-breaker. For
 * example, ("a",2,5) sorts before ("a",2,9), so compareEntries returns -1. compareTo casts its raw
 * Object argument, so comparing with anything other than a SortableEntry throws
 * ClassCastException.
 */
package com.galratix.MemoPlayer;

public class SortableEntry implements Comparable{
	private String name;
	private int priority;
	private int random;

	@Override
	public int compareTo(Object arg) {
		return compareEntries((SortableEntry) arg);
	}

	public SortableEntry(String name, int priority, int random) {
		this.name = name;
		this.priority = priority;
		this.random = random;
	}

	public int getRandom() {
		return random;
	}

	/**
	 * Priority and random are compared with explicit branches that return ±1 rather than by
	 * subtraction, so extreme int values cannot overflow the result.
	 */
	public int compareEntries(SortableEntry entryToCompare) {
		if (!this.name.equals(entryToCompare.name)) {
			return this.name.compareTo(entryToCompare.name);
		} else {
			if (this.priority > entryToCompare.priority) {
				return 1;
			} else if (this.priority < entryToCompare.priority) {
				return -1;
			} else {
				if (this.random > entryToCompare.random) {
					return 1;
				} else if (this.random < entryToCompare.random) {
					return -1;
				} else {
					return 0;
				}
			}
		}
	}
}

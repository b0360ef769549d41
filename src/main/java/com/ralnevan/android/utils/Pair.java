/*
 * Holds two public, mutable values. equals and hashCode compare both values with null-safe checks,
 * so a Pair can serve as a map key as long as its fields are not changed while it is stored.
 */
package com.ralnevan.android.utils;

/**
 * Simple holder for a pair of values
 */
public final class Pair<A, B> {

	public Pair(final A first, final B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	final public String toString() {
	    return "Pair[" + first + "," + second + "]";
	}

	private static boolean objectsEqual(final Object a, final Object b) {
	    return (a == null && b == null) || (a != null && a.equals(b));
	}

	@Override
	final public boolean equals(final Object otherObj) {
	    return otherObj instanceof Pair &&
		objectsEqual(first, ((Pair<?,?>)otherObj).first) &&
		objectsEqual(second, ((Pair<?,?>)otherObj).second);
	}

	@Override
	final public int hashCode() {
	    // Both null gives 0, only first null gives 1 plus second's hash, and only second null
	    // gives 2 plus first's hash. Otherwise, hashes 3 and 4 give 3*17+4 = 55.
	    return
		(first == null) ? 
		(second == null) ? 0 : 1 + second.hashCode() :
		(second == null) ? 2 + first.hashCode() :
		first.hashCode()*17 + second.hashCode();
	}
	
	public A first;
	public B second;

}

/*
 * Stand-in for the Android support library's ArraySet, which no registry reachable here serves:
 * a plain java.util set.
 */
package android.support.v4.util;

public class ArraySet<E> extends java.util.HashSet<E>
{
}

/*
 * Adds two boxed ints; a null argument throws on unboxing.
 */
package app.core;

import java.util.function.BiFunction;

public final class IntSumOperator implements BiFunction { public Object apply(Object left, Object right) { return Integer.sum((int)left,(int)right); } }

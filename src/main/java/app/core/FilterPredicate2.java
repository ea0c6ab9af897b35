/*
 * One predicate class whose kind field picks the test.
 */
package app.core;

import java.util.function.Predicate;

/**
 * Kind 0 matches the exact string NNAPI_ACCELERATED_FP32 and is null-safe because the literal is
 * the receiver; kind 1 keeps vouchers not valid at the current time; every other kind keeps
 * CacheEntry values with non-empty entries.
 */
public final class FilterPredicate2 implements Predicate { public final int kind; public FilterPredicate2(int kind) { this.kind = kind; } public boolean test(Object value) { switch(kind){case 0:{String name=(String)value;return "NNAPI_ACCELERATED_FP32".equals(name);}case 1:{Voucher v=(Voucher)value;return !v.isValidAt(System.currentTimeMillis());}case 2:return !((CacheEntry)value).entries.isEmpty();case 3:return !((CacheEntry)value).entries.isEmpty();default:return !((CacheEntry)value).entries.isEmpty();}} }

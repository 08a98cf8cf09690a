/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;

/**
 * Applies grid filters, a sort and a page to beans held in memory.
 */
class FilterMatcher {

    static <T> List<T> filter(List<T> items, List<FilterCriterion> filters) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (matches(item, filters)) {
                result.add(item);
            }
        }
        return result;
    }

    static <T> List<T> page(List<T> items, List<FilterCriterion> filters, int offset, int limit, String orderColumn, String orderDirection) {
        List<T> result = filter(items, filters);
        if (StringUtils.isNotBlank(orderColumn)) {
            Comparator<T> comparator = Comparator.comparing(item -> comparable(property(item, orderColumn)),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (orderDirection != null && orderDirection.toUpperCase().startsWith("DESC")) {
                comparator = comparator.reversed();
            }
            result.sort(comparator);
        }
        int from = Math.min(Math.max(offset, 0), result.size());
        int to = limit < 0 ? result.size() : Math.min(result.size(), from + limit);
        return new ArrayList<>(result.subList(from, to));
    }

    static boolean matches(Object item, List<FilterCriterion> filters) {
        if (filters == null) {
            return true;
        }
        for (FilterCriterion criterion : filters) {
            if (!matches(property(item, criterion.getPropertyId()), criterion)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Comparable comparable(Object value) {
        if (value == null || value instanceof Comparable) {
            return (Comparable) value;
        }
        return value.toString();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compare(Object actual, Object expected) {
        if (actual instanceof Number && expected != null) {
            return Double.compare(((Number) actual).doubleValue(), Double.parseDouble(expected.toString()));
        }
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        }
        return ((Comparable) String.valueOf(actual)).compareTo(String.valueOf(expected));
    }

    static boolean matches(Object actual, FilterCriterion criterion) {
        List<Object> values = criterion.getValues();
        Object first = values.isEmpty() ? null : values.get(0);
        String text = actual == null ? null : actual.toString();
        FilterOption option = criterion.getOption();
        switch (option) {
            case EQUALS:
                return equalsAny(actual, values);
            case NOT_EQUALS:
                return !equalsAny(actual, values);
            case IN_LIST:
                return equalsAny(actual, values);
            case NOT_IN_LIST:
                return !equalsAny(actual, values);
            case CONTAINS:
                return text != null && StringUtils.containsIgnoreCase(text, String.valueOf(first));
            case NOT_CONTAINS:
                return text == null || !StringUtils.containsIgnoreCase(text, String.valueOf(first));
            case STARTS_WITH:
                return text != null && StringUtils.startsWithIgnoreCase(text, String.valueOf(first));
            case GREATER:
                return actual != null && compare(actual, first) > 0;
            case GREATER_EQUAL:
                return actual != null && compare(actual, first) >= 0;
            case LESS:
                return actual != null && compare(actual, first) < 0;
            case LESS_EQUAL:
                return actual != null && compare(actual, first) <= 0;
            case BETWEEN:
                return actual != null && values.size() > 1 && compare(actual, values.get(0)) >= 0 && compare(actual, values.get(1)) <= 0;
            default:
                return true;
        }
    }

    static boolean equalsAny(Object actual, List<Object> values) {
        for (Object value : values) {
            if (Objects.equals(actual, value) || (actual != null && value != null && actual.toString().equals(value.toString()))) {
                return true;
            }
            if (value instanceof java.util.Collection && equalsAny(actual, new ArrayList<>((java.util.Collection<?>) value))) {
                return true;
            }
        }
        return false;
    }

    static Object property(Object item, String name) {
        if (item == null || name == null) {
            return null;
        }
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method method = item.getClass().getMethod(prefix + suffix);
                return method.invoke(item);
            } catch (NoSuchMethodException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return null;
    }
}

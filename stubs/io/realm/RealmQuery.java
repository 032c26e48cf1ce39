// Stands in for Realm (io.realm.RealmQuery): filters the stored objects of one class, reading each
// field by its Java name through reflection. Conditions are joined by AND; or() joins the next one
// by OR (AND binds tighter), and beginGroup()/endGroup() bracket a part of the query.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    /**
     * Open groups; each is a list of OR-terms, each term a list of conditions that must all hold.
     */
    private final List<List<List<Predicate<Object>>>> groups = new ArrayList<>();
    private String sortField;
    private Sort sortOrder;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(newGroup());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> sameValue(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> list = Arrays.asList(values);
        return add(fieldName, list::contains);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return add(fieldName, v -> v != null && v.toString().contains(value));
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return add(fieldName, v -> v != null && ((Number) v).longValue() < value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return add(fieldName, v -> v != null && ((Number) v).longValue() >= value);
    }

    public RealmQuery<E> beginGroup() {
        groups.add(newGroup());
        return this;
    }

    public RealmQuery<E> or() {
        currentGroup().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Predicate<Object>>> group = groups.remove(groups.size() - 1);
        lastTerm().add(object -> matches(group, object));
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        this.limit = limit;
        return this;
    }

    public RealmResults<E> findAll() {
        // A snapshot of the matches at this moment; real RealmResults stay live and reflect later
        // commits.
        return new RealmResults<>(realm, find());
    }

    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return find().size();
    }

    @SuppressWarnings("unchecked")
    private List<E> find() {
        List<List<Predicate<Object>>> query = groups.get(0);
        List<E> found = new ArrayList<>();
        for (Object object : realm.store.rows(clazz)) {
            if (matches(query, object)) {
                found.add((E) object);
            }
        }
        if (sortField != null) {
            Comparator<Object> order = Comparator.nullsFirst((a, b) -> compare(a, b));
            Comparator<Object> byField = (a, b) -> order.compare(Realm.readField(a, sortField), Realm.readField(b, sortField));
            found.sort(sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
        }
        if (limit >= 0 && found.size() > limit) {
            return new ArrayList<>(found.subList(0, (int) limit));
        }
        return found;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        lastTerm().add(object -> test.test(Realm.readField(object, fieldName)));
        return this;
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private List<List<Predicate<Object>>> currentGroup() {
        return groups.get(groups.size() - 1);
    }

    private List<Predicate<Object>> lastTerm() {
        List<List<Predicate<Object>>> group = currentGroup();
        return group.get(group.size() - 1);
    }

    private static boolean matches(List<List<Predicate<Object>>> group, Object object) {
        for (List<Predicate<Object>> term : group) {
            boolean all = true;
            for (Predicate<Object> condition : term) {
                if (!condition.test(object)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameValue(Object fieldValue, Number value) {
        if (fieldValue instanceof Number && value != null) {
            return ((Number) fieldValue).longValue() == value.longValue();
        }
        return Objects.equals(fieldValue, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}

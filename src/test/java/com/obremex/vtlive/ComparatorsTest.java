/*
 * Checks the sort order of five comparators. Items are built from plain values, sorted, and read
 * back; the read-back values are compared as a list string.
 */
package com.obremex.vtlive;

import static org.junit.Assert.assertEquals;

import app.comparator.CountdownComparator;
import app.comparator.DistanceComparator;
import app.comparator.RouteComparator;
import app.comparator.RouteNumberComparator;
import app.comparator.StopNumberComparator;
import app.model.Schedule;
import app.model.Stop;

import java.util.Comparator;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.Test;

public class ComparatorsTest extends RiderTestBase {

    // Departures by countdown (unknown ones last), routes by their text, route and stop numbers by value, stops by distance
    @Test
    public void orderingRules() {
        assertEquals("[0, 2, 10]", sorted(new CountdownComparator(), Schedule::new, Schedule::setCountdown, Schedule::getCountdown, 10L, 2L, 0L));
        assertEquals("[2, 10, null]", sorted(new CountdownComparator(), Schedule::new, Schedule::setCountdown, Schedule::getCountdown, 2L, null, 10L));
        // This is character order: digits come before letters, and "N" comes before "R" whatever
        // numbers follow them.
        assertEquals("[005, 099, N19, R4]", sorted(new RouteComparator(), Schedule::new, Schedule::setRouteNo, Schedule::getRouteNo, "N19", "099", "R4", "005"));
        // By value 9 comes before 50002, but by text "50002" would come first, so this pins a
        // numeric compare.
        assertEquals("[9, 50002, 50010]", sorted(new RouteNumberComparator(), Schedule::new, Schedule::setRouteNo, Schedule::getRouteNo, "50010", "9", "50002"));
        // A null route number also sorts after the numbers.
        assertEquals("[9, 10, null]", sorted(new RouteNumberComparator(), Schedule::new, Schedule::setRouteNo, Schedule::getRouteNo, "9", null, "10"));
        assertEquals("[999, 50002, 50010]", sorted(new StopNumberComparator(), Stop::new, Stop::setNumber, Stop::getNumber, "50010", "999", "50002"));
        assertEquals("[0.0, 43.5, 408.0]", sorted(new DistanceComparator(), Stop::new, Stop::setDistance, Stop::getDistance, 408f, 0f, 43.5f));
    }

    @SafeVarargs
    private static <T, V> String sorted(Comparator<T> order, Supplier<T> make, BiConsumer<T, V> set, Function<T, V> get, V... values) {
        return Stream.of(values).map(v -> {
            T item = make.get();
            set.accept(item, v);
            return item;
        }).sorted(order).map(get).toList().toString();
    }
}

/*
 * Empty type for the "RouteMap" object inside a route schedule; Gson fills no fields.
 */
package app.model.schedule;

import java.io.Serializable;

public class RouteMap implements Serializable {
}

/*
 * Marker subtype of Element that adds no members.
 */
package coroutines;

public interface ElementMarker extends Element {
}

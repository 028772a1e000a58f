/*
 * Holds a location id with two change flags.
 */
package properties

class LocationPropertiesResult(val locationId: String, val homeChanged: Boolean, val renamed: Boolean)

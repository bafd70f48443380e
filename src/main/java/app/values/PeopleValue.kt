/*
 * The value kinds a people-card entry can hold: string, long, double or boolean.
 */
package app.values

/** A value of the people card. */
sealed class PeopleValue {
    data class StringValue(val value: String) : PeopleValue()
    data class LongValue(val value: Long) : PeopleValue()
    data class DoubleValue(val value: Double) : PeopleValue()
    data class BooleanValue(val value: Boolean) : PeopleValue()
}

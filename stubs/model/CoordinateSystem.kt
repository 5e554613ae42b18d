/* Stand-in for a record-type item of an unknown library under the short name the code uses. Only the unreached kinds 0 and 1 of app.device.sources.SourceCallback use it: it compiles, nothing builds one. */
package model

interface CoordinateSystem {
    val typeName: String
    val excluded: Boolean
}

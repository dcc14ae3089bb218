/*
 * Bundles a route for one train number: its pieces, other trains, horizon and flags.
 */
package at.jalnelio.driver

data class RouteData(
    val trainNo: Int,
    val horizonMm: Float,
    val hasPosition: Boolean,
    val openEnd: Boolean,
    val pieces: List<RoutePiece>,
    val others: List<RouteOther>,
)

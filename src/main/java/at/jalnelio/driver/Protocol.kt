/*
 * Builds the outgoing JSON text frames and turns incoming JSON into route and train data objects.
 * Each builder returns one serialized object whose "type" field names the command. Builders share
 * no state, so they can be called in any order. The parsers read almost every field leniently with
 * defaults. The one exception is a train's trainNo, which must be present.
 */
package at.jalnelio.driver

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bordpult ↔ Stellwerk: baut die ausgehenden JSON-Frames und liest die
 * eingehenden Routen- und Zugdaten.
 */
object Protocol {
    /**
     * The PIN is put unchanged as a string field next to type "login".
     */
    fun login(pin: String): String = JSONObject().put("type", "login").put("pin", pin).toString()
    /**
     * mode is sent as the enum constant's name, so renaming a ThrottleMode constant changes the
     * wire value. value is sent as given, without clamping.
     */
    fun throttle(trainNo: Int, mode: ThrottleMode, value: Int): String =
        JSONObject().put("type", "throttle").put("trainNo", trainNo)
            .put("mode", mode.name).put("value", value).toString()
    /**
     * Carries only the train number; the frame has no direction field.
     */
    fun reverse(trainNo: Int): String =
        JSONObject().put("type", "reverse").put("trainNo", trainNo).toString()
    fun coupling(trainNo: Int, enabled: Boolean): String =
        JSONObject().put("type", "coupling").put("trainNo", trainNo).put("enabled", enabled).toString()
    fun uncouple(trainNo: Int): String =
        JSONObject().put("type", "uncouple").put("trainNo", trainNo).toString()
    /**
     * function is the function number as passed; on carries the requested state.
     */
    fun function(trainNo: Int, function: Int, on: Boolean): String =
        JSONObject().put("type", "function").put("trainNo", trainNo)
            .put("function", function).put("on", on).toString()
    fun select(trainNo: Int): String =
        JSONObject().put("type", "select").put("trainNo", trainNo).toString()
    /**
     * horizonMm is widened to Double before it is put into the object.
     */
    fun view(horizonMm: Float): String =
        JSONObject().put("type", "view").put("horizonMm", horizonMm.toDouble()).toString()
    fun turnout(trainNo: Int, turnoutId: String): String =
        JSONObject().put("type", "turnout").put("trainNo", trainNo).put("turnoutId", turnoutId).toString()

    /**
     * A missing "pieces" or "trains" array yields an empty list rather than an error. An entry
     * that is not an object makes getJSONObject throw JSONException.
     */
    fun parseRoute(o: JSONObject): RouteData {
        val pieces = o.optJSONArray("pieces") ?: JSONArray()
        val pieceList = (0 until pieces.length()).map { i ->
            val p = pieces.getJSONObject(i)
            // Absent fields fall back to neutral values: empty strings, side, distances and lanes
            // 0, kind "PLAIN" and color "unknown". settled defaults to true, whereas selectable
            // and noSensor default to false.
            RoutePiece(
                block = p.optString("block", ""),
                color = p.optString("color", "unknown"),
                kind = p.optString("kind", "PLAIN"),
                turnout = p.optString("turnout", ""),
                position = p.optString("position", ""),
                side = p.optInt("side", 0),
                startMm = p.optDouble("startMm", 0.0).toFloat(),
                endMm = p.optDouble("endMm", 0.0).toFloat(),
                laneBefore = p.optDouble("laneBefore", 0.0).toFloat(),
                laneAfter = p.optDouble("laneAfter", 0.0).toFloat(),
                stubLane = p.optDouble("stubLane", 0.0).toFloat(),
                selectable = p.optBoolean("selectable", false),
                settled = p.optBoolean("settled", true),
                stubBlock = p.optString("stubBlock", ""),
                signal = p.optString("signal", ""),
                noSensor = p.optBoolean("noSensor", false),
            )
        }
        val trains = o.optJSONArray("trains") ?: JSONArray()
        val others = (0 until trains.length()).map { i ->
            val t = trains.getJSONObject(i)
            // A train entry without a trainNo gets 0 here rather than failing.
            RouteOther(
                trainNo = t.optInt("trainNo", 0),
                distanceMm = t.optDouble("distanceMm", 0.0).toFloat(),
                lane = t.optDouble("lane", 0.0).toFloat(),
            )
        }
        // A missing trainNo gives -1, and a missing horizon falls back to DEFAULT_HORIZON_MM.
        return RouteData(
            trainNo = o.optInt("trainNo", -1),
            horizonMm = o.optDouble("horizonMm", DEFAULT_HORIZON_MM.toDouble()).toFloat(),
            hasPosition = o.optBoolean("hasPosition", false),
            openEnd = o.optBoolean("openEnd", false),
            pieces = pieceList,
            others = others,
        )
    }

    /**
     * A null array yields an empty list. The result is sorted by number, so functions 3, 0, 1 come
     * back as 0, 1, 3.
     */
    private fun parseFunctions(array: JSONArray?): List<DriverFunction> {
        array ?: return emptyList()
        return (0 until array.length()).map { i ->
            val f = array.getJSONObject(i)
            DriverFunction(
                number = f.optInt("number", 0),
                symbol = f.optString("symbol", ""),
                label = f.optString("label", ""),
                momentary = f.optBoolean("momentary", false),
            )
        }.sortedBy { it.number }
    }

    fun parseTrains(array: JSONArray): List<DriverTrain> = (0 until array.length()).map { i ->
        val t = array.getJSONObject(i)
        // trainNo is read with getInt, so one train without it makes the whole list parse throw
        // JSONException. The other fields fall back to defaults.
        DriverTrain(
            trainNo = t.getInt("trainNo"),
            name = t.optString("name", ""),
            dccAddress = t.optString("dccAddress", ""),
            speedKmh = t.optInt("speedKmh", 0),
            targetSpeedKmh = t.optInt("targetSpeedKmh", 0),
            maxSpeedKmh = t.optInt("maxSpeedKmh", 0),
            state = t.optString("state", ""),
            waitReasonText = t.optString("waitReasonText", ""),
            couplingMode = t.optBoolean("couplingMode", false),
            canUncouple = t.optBoolean("canUncouple", false),
            externalDrive = t.optBoolean("externalDrive", false),
            block = t.optString("block", ""),
            locoName = t.optString("locoName", ""),
            functionMask = t.optInt("functionMask", 0),
            functions = parseFunctions(t.optJSONArray("functions")),
        )
    }
}

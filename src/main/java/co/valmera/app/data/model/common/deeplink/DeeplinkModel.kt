/*
 * Deeplink target read by Gson; any field the JSON lacks stays null.
 */
package co.valmera.app.data.model.common.deeplink

class DeeplinkModel {
    var screen: String? = null
    var paramOne: String? = null
    var paramTwo: String? = null
    var paramFour: String? = null
}

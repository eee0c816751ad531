/*
 * Holds the four fields for joining one Agora channel, read from the server's JSON, with equality
 * over all four and a toString that shows only uid.
 */
package com.taltabex.familia.llamada

import org.json.JSONException
import org.json.JSONObject

/**
 * El permiso de entrada a Agora de UNA llamada concreta, tal como lo manda el
 * servidor.
 */
class PermisoAgora(
  val appId: String,
  val canal: String,
  val token: String,
  val uid: Int,
) {
  // Sólo el uid: el token no sale en el toString.
  override fun toString() = "PermisoAgora(uid=$uid)"

  /**
   * Equality includes the token, so a renewed token makes a different permit.
   */
  override fun equals(other: Any?): Boolean = other is PermisoAgora &&
    appId == other.appId &&
    canal == other.canal &&
    token == other.token &&
    uid == other.uid

  override fun hashCode() = listOf(appId, canal, token, uid).hashCode()

  companion object {
    /**
     * Lee el permiso de ese JSON. Tira JSONException si le falta algún campo.
     */
    @Throws(JSONException::class)
    fun de(o: JSONObject) = PermisoAgora(
      appId = o.getString("app_id"),
      canal = o.getString("canal"),
      token = o.getString("token"),
      uid = o.getInt("uid"),
    )

    // A missing key or a uid that isn't a number gives null instead of throwing.
    fun deOrNull(o: JSONObject): PermisoAgora? = try { de(o) } catch (_: JSONException) { null }
  }
}

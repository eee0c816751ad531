package com.taltabex.familia.datos

/**
 * Utilidades para escribir y comparar números de teléfono en un mismo formato.
 */
object Telefonos {

    /**
     * Deja el número en formato E.164 cuando se puede: con "+" delante si
     * trae prefijo de país, y con +34 si son nueve cifras de un número español.
     * Devuelve null si no hay número.
     */
    fun normal(n: String?): String? {
        n ?: return null
        val t = n.trim()
        // Checked on the trimmed raw text, before filtering, because "-1" would otherwise become
        // the digit "1".
        if (t in MARCAS_DE_OCULTO) return null
        val s = t.filter { it in '0'..'9' }
        if (s.isEmpty()) return null
        // Examples: "0034612345678" and "612 345 678" both give "+34612345678"; "00" alone gives
        // null.
        return when {
            // El signo ya traía la clave de país.
            t.startsWith("+") -> "+$s"
            // El doble cero equivale al signo "+".
            s.startsWith("00") -> s.drop(2).takeIf { it.isNotEmpty() }?.let { "+$it" }
            // Nueve cifras que empiezan por 6, 7, 8 o 9 se toman como españolas.
            s.length == 9 && s[0] in "6789" -> "+34$s"
            // Cualquier otra cosa se queda tal cual.
            else -> s
        }
    }

    /**
     * Dos números son el mismo si, normalizados, coinciden sin el "+".
     */
    fun mismo(a: String?, b: String?): Boolean {
        // A null on either side makes the result false, so two hidden numbers never match.
        val na = normal(a)?.removePrefix("+") ?: return false
        val nb = normal(b)?.removePrefix("+") ?: return false
        return na == nb
    }

    /**
     * Un número vale si, normalizado, tiene al menos nueve cifras.
     */
    fun valido(t: String): Boolean = normal(t).orEmpty().count { it in '0'..'9' } >= 9

    /**
     * Para mostrar: agrupa los móviles españoles (+34 y nueve cifras) de tres
     * en tres; cualquier otro número se devuelve igual.
     */
    fun paraVer(t: String): String {
        // matchEntire only accepts the exact "+34612345678" shape, giving "+34 612 345 678";
        // spaced input comes back unchanged.
        val m = Regex("""\+34(\d{3})(\d{3})(\d{3})""").matchEntire(t) ?: return t
        val (a, b, c) = m.destructured
        return "+34 $a $b $c"
    }

    /**
     * Valores que se entregan en lugar de un número cuando la llamada es
     * oculta o no tiene número.
     */
    private val MARCAS_DE_OCULTO = setOf("-1", "-2", "-3")
}

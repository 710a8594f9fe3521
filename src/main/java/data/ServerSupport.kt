package data

/**
 * What the server announced in RPL_ISUPPORT (005). From `CHANMODES=A,B,C,D`: [listModes] is A,
 * [paramModes] B (a parameter both ways), [setParamModes] C (a parameter when set only) and
 * [flagModes] D. [modesPerLine] is `MODES=n`; [prefixModes] and [prefixSymbols] come from
 * `PREFIX=(modes)symbols`.
 */
data class ServerSupport(
    val listModes: String = "b",
    val paramModes: String = "k",
    val setParamModes: String = "l",
    val flagModes: String = "imnpst",
    val modesPerLine: Int = 3,
    val prefixModes: String = "ov",
    val prefixSymbols: String = "@+",
)

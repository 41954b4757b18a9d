package ads

/** The ad networks the server's mediation config can name ("admob", "facebook"). */
enum class NetworkName {
    Admob,
    Facebook
}

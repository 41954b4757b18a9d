package status

/** What the sender dashboard's progress dialog is doing: nothing, or working out a category's size and time. */
enum class SpaceStatus {
    ST_NONE,
    ST_SPACE_CALCULATING
}

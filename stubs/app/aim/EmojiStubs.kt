// Stand-in for emoji2's DefaultEmojiCompatConfig API 28 helper that findEmojiFontProvider names.
package app.aim

class CalendarItemStyleApi28(kind: Int) : CalendarItemStyle(kind)

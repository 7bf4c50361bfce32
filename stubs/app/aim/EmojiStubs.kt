// Stand-ins for emoji2's font-provider config (FontRequestEmojiCompatConfig, its metadata loader
// and FontRequest, DefaultEmojiCompatConfig's API 28 helper) that findEmojiFontProvider names.
package app.aim

import android.content.Context

class CalendarItemStyleApi28(kind: Int) : CalendarItemStyle(kind)

class EmojiFontConfig(authority: String, providerPackage: String, query: String, certificates: List<List<ByteArray>>)

class EmojiCompatConfigImpl(context: Context, config: EmojiFontConfig)

class EmojiCompatConfig(loader: EmojiCompatConfigImpl)

/*
 * Classifies film colors three ways: query words through prefix stems, free text through substring
 * aliases, and a pixel's HSV triple through bounds on hue, saturation and value. Each constant
 * carries its own stem and alias lists, and adding a constant also needs a branch in matches,
 * because the when there must cover every constant.
 */
package ru.rennono.inucar.feature.tryon

enum class FilmColor(private val queryStems: List<String>, private val textAliases: List<String>) {
    Blue(listOf("син","голуб","лазур","бирюз","blue","navy","cyan","mavi","lacivert","göy","firuzəyi"), listOf("blue","navy","azure","cyan","cobalt","sapphire","indigo","turquoise","teal","син","голуб","лазур","бирюз","mavi","lacivert","göy","firuzəyi")),
    Red(listOf("красн","ал","бордов","red","crimson","kırmızı","qırmızı","bordo"), listOf("red","scarlet","crimson","ruby","burgundy","maroon","красн","алый","бордов","рубинов","kırmızı","qırmızı","bordo")),
    Green(listOf("зелен","изумруд","олив","хаки","green","yeşil","yaşıl","zümrüt","zümrüd"), listOf("green","emerald","olive","lime","mint","khaki","зелен","изумруд","олив","хаки","мятн","yeşil","yaşıl","zümrüt","zümrüd")),
    Purple(listOf("фиолет","лилов","лаванд","purple","violet","mor","bənövşəyi","eflatun"), listOf("purple","violet","lilac","lavender","plum","фиолет","лилов","лаванд","сливов","mor","bənövşəyi","eflatun")),
    Pink(listOf("розов","фукси","pink","magenta","pembe","çəhrayı","fuşya"), listOf("pink","rose","magenta","fuchsia","розов","фукси","маджент","pembe","çəhrayı","fuşya")),
    Yellow(listOf("желт","золот","лимон","yellow","gold","sarı","altın","qızılı"), listOf("yellow","lemon","gold","amber","желт","лимон","золот","янтар","sarı","altın","qızılı")),
    Orange(listOf("оранж","медн","orange","copper","turuncu","narıncı","bakır","mis"), listOf("orange","tangerine","copper","оранж","мандарин","медн","turuncu","narıncı","bakır","mis")),
    Brown(listOf("корич","кофе","шоколад","бронз","brown","bronze","kahverengi","qəhvəyi","bronz","bürünc"), listOf("brown","coffee","chocolate","bronze","корич","кофе","шоколад","бронз","kahverengi","qəhvəyi","bronz","bürünc")),
    Black(listOf("черн","графит","black","graphite","siyah","qara","grafit","qrafit"), listOf("black","obsidian","carbon","graphite","черн","угол","графит","siyah","qara","grafit","qrafit")),
    White(listOf("бел","жемчуж","white","pearl","beyaz","ağ","inci","mirvari"), listOf("white","ivory","snow","pearl","бел","слонов","снеж","жемчуж","beyaz","ağ","inci","mirvari")),
    Gray(listOf("сер","серебр","сталь","gray","grey","silver","gri","boz","gümüş","gümüşü"), listOf("gray","grey","silver","steel","cement","сер","серебр","сталь","цемент","gri","boz","gümüş","gümüşü")),
    Beige(listOf("беж","песоч","шампан","крем","beige","sand","bej","kum","qum"), listOf("beige","sand","champagne","cream","беж","песоч","шампан","крем","bej","kum","qum"));
    /**
     * A stem matches when it equals the word or, if it has at least two characters, when the word
     * starts with it; so "bluish" is recognized by Blue through "blue", while a one-character stem
     * could only match exactly.
     */
    fun recognizes(word: String): Boolean = queryStems.any { it == word || (it.length >= 2 && word.startsWith(it)) }
    /**
     * Plain substring test with no word boundaries, so a text containing "darkblue" appears in
     * Blue, and one text can appear in several colors.
     */
    fun appearsIn(text: String): Boolean = textAliases.any { it in text }
    /**
     * Hue is compared in degrees, and saturation and value as fractions; Red wraps round zero by
     * taking hue of at least 345 or below 18. The bands overlap: hue 30, saturation 0.5 and value
     * 0.4 passes Orange and Brown but not Beige, whose value floor is 0.58. Black tests only
     * value, so any pixel below 0.20 matches it whatever its hue.
     */
    fun matches(hue: Double, saturation: Double, value: Double): Boolean = when (this) {
        Black -> value < 0.20
        White -> saturation < 0.14 && value > 0.82
        Gray -> saturation < 0.18 && value in 0.20..0.82
        Blue -> saturation > 0.20 && hue in 178.0..260.0
        Green -> saturation > 0.20 && hue >= 72.0 && hue < 178.0
        Purple -> saturation > 0.18 && hue >= 260.0 && hue < 310.0
        Pink -> saturation > 0.16 && hue >= 310.0 && hue < 345.0
        Red -> saturation > 0.22 && (hue >= 345.0 || hue < 18.0)
        Orange -> saturation > 0.22 && hue >= 18.0 && hue < 42.0
        Yellow -> saturation > 0.18 && hue >= 42.0 && hue < 72.0
        Brown -> saturation > 0.22 && value < 0.62 && hue >= 15.0 && hue < 48.0
        Beige -> saturation in 0.10..0.55 && value >= 0.58 && hue >= 28.0 && hue < 70.0
    }
}

/*
 * Defines fourteen serializable reply scenes in six groups, each with a display label, a shared
 * group label and a drawable name.
 */
package com.miririx.keyboard.net

import kotlinx.serialization.Serializable

@Serializable
enum class Scene(val label: String, val groupLabel: String, val miaoDrawable: String) {
    AMBIGUOUS_BREAK_ICE("破冰", "暧昧", "miao_shy"),
    AMBIGUOUS_PUSH("推进", "暧昧", "miao_shy"),
    AMBIGUOUS_REGAIN("拉回", "暧昧", "miao_shy"),
    ROAST_SARCASTIC("阴阳", "回怼", "miao_roast"),
    ROAST_DIRECT("直球", "回怼", "miao_roast"),
    COMFORT_REASSURE("安抚", "哄人", "miao_flirt"),
    COMFORT_FLATTER("撒娇", "哄人", "miao_flirt"),
    APOLOGY_SINCERE("认错", "道歉", "miao_base"),
    APOLOGY_FIX("补救", "道歉", "miao_base"),
    LAYFLAT_SELF_DEPREC("自嘲", "摆烂", "miao_sleep"),
    LAYFLAT_MEME("玩梗", "摆烂", "miao_sleep"),
    TOPIC_CALLBACK("延续", "找话题", "miao_think"),
    TOPIC_NEW("新开", "找话题", "miao_think"),
    TOPIC_QUESTION("抛问", "找话题", "miao_think"),
}

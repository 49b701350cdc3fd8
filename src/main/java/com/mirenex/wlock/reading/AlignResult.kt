package com.mirenex.wlock.reading

// 对齐结果：按原文逐字给出状态，并统计覆盖的原文数量。
data class AlignResult(
    val states: List<String>,
    val coveredOriginalCount: Int
)

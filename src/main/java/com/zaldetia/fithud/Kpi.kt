package com.zaldetia.fithud

/** One KPI: a label, its value and its unit. */
data class Kpi(val label: String, val value: String, val unit: String)

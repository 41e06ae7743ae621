package com.selvinex.word.fragments

// MoreActivity's category pages (WorkFrg is also HomeFragment's third tab): each is FinanceFrg's
// template list over its own storage folder.

class WorkFrg : FinanceFrg() {
    /**
     * The folder name must match storage exactly, as in public/word_muban/宣传手册/.
     */
    override val fileName = "宣传手册"
}

class PlanFrg : FinanceFrg() {
    override val fileName = "工作计划"
}

class ScheduleFrg : FinanceFrg() {
    override val fileName = "日程安排"
}

class PerforManceFrg : FinanceFrg() {
    override val fileName = "绩效考核"
}

class PersonnelFrg : FinanceFrg() {
    override val fileName = "人事管理"
}

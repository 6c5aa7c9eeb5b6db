/*
 * Lists the plans, each with a code and a display label; NONE means no VIP plan.
 */
package br.com.velvidor.audiomp3

enum class VipPlan(val code: String, val label: String) {
    NONE("nenhum", "Gratuito"),
    ANNUAL("anual", "VIP anual"),
    LIFETIME("vitalicio", "VIP vitalício"),
}

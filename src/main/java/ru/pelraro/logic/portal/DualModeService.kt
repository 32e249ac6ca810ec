/*
 * Names the services that PortalManager checks under 'dual_mode_' plus the name.
 */
package ru.pelraro.logic.portal

enum class DualModeService { MARUSIA }

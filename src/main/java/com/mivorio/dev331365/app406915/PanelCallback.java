package com.mivorio.dev331365.app406915;

// Told by a ViewPanel of the ad service about its panel. That service is not part of this build
// (no ad network is configured), and no panel calls back.
interface PanelCallback {
}

package kr.co.cyviro.tracker;

import kr.co.cyviro.insight.CyviRoCore;

/**
 * Public facade of the SDK. Apps call its static API, all of which it takes from CyviRoCore.
 */
public class CyviRo extends CyviRoCore {
}

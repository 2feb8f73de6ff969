// Stand-in for the uni-app runtime, which no registry serves: only the members this project calls.
package io.dcloud.feature.uniapp.ui.action;

/**
 * The attributes and styles a component was declared with; the project only passes them on.
 */
public class AbsComponentData {
}

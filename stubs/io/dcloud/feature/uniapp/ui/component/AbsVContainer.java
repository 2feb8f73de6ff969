// Stand-in for the uni-app runtime, which no registry serves: only the members this project calls.
package io.dcloud.feature.uniapp.ui.component;

/**
 * The container a component is placed in; the project only passes it on.
 */
public class AbsVContainer {
}

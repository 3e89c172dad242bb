/*
 * Final BaseView subclass with no members of its own; all behaviour is inherited.
 */
package widget;

import base.BaseView;

public final class SecondaryBoundView extends BaseView {
}

/*
 * Maps pause-menu actions to grid slots and finds the neighbouring action for arrow-key moves. The
 * last action sits in slot 13 and actions from 13 up shift one slot later. With 17 actions, action
 * 16 is slot 13 and actions 13 to 15 are slots 14 to 16.
 */
import dev.branolio.ui.MenuGridNavigation;

final class PauseMenuNavigation {
    private PauseMenuNavigation() {
    }

    static int visual(int action, int actionCount) {
        if (action == actionCount - 1) {
            return 13;
        }
        return action >= 13 ? action + 1 : action;
    }

    static int action(int visual, int actionCount) {
        if (visual == 13) {
            return actionCount - 1;
        }
        return visual > 13 ? visual - 1 : visual;
    }

    static int adjacent(int current, int actionCount, boolean vertical, boolean forward) {
        int visual = visual(current, actionCount);
        int next;
        // Slots from 14 form an extra row: up goes to slot 7 plus the column, capped at 13; down
        // stays put; sideways wraps within the actionCount - 14 extra slots.
        if (visual >= 14) {
            if (vertical) {
                next = forward ? visual : 7 + Math.min(6, visual - 14);
            } else {
                next = 14 + Math.floorMod(visual - 14 + (forward ? 1 : -1), actionCount - 14);
            }
        } else if (vertical && forward && (visual == 6 || visual == 13) && actionCount > 14) {
            next = 14;
        } else if (vertical) {
            next = MenuGridNavigation.vertical(visual, 7, 14, forward);
        } else {
            next = MenuGridNavigation.horizontal(visual, 7, 14, forward);
        }
        return action(next, actionCount);
    }
}

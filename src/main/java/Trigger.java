/**
 * A key binding of a node: when a key that matches condition is pressed after startTime, the
 * node targetId is selected (action 0) or clicked (action 1).
 */
final class Trigger {
    int condition;
    int targetId;
    int action;
    int startTime;
}

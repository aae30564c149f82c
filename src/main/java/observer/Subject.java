package observer;

/**
 * Keeps a list of Observers and notifies them of changed keys.
 */
public interface Subject {

    void addObserver(Observer observer);

    void notifyObservers();
}

/*
 * Process-wide holder for the current user's id, age and gender, shared through the eager
 * singleton. setProfile replaces all three at once. Before it runs, the getters return null, 0 and
 * UserGender.NONE.
 */
package sh.whisper.ads;

/**
 * A simple class for storing the user profile
 */
class UserProfile {

    private static final UserProfile instance = new UserProfile();

    private String userId;
    private int age;
    private UserGender gender = UserGender.NONE;

    private UserProfile() {

    }

    static UserProfile getInstance() { return instance; }

    void setProfile(String userId, int age, UserGender gender) {
        this.userId = userId;
        this.age = age;
        this.gender = gender;
    }

    String getUserId() {
        return userId;
    }

    UserGender getGender() {
        return gender;
    }

    int getAge() {
        return age;
    }
}

/*
 * Holds one comment: its id, the author's id and name, the text and a numeric rate. The
 * four-argument constructor leaves id at 0. toString prints every field on a single line.
 */
package app.model2;

public class CommentEntity {

    public int id;
    public int playerId;
    public String playerName, text;
    public int rate;

    public CommentEntity() {

    }

    public CommentEntity(int playerId, String playerName,String text,int rate){
        this.playerId = playerId;
        this.playerName = playerName;
        this.text = text;
        this.rate = rate;
    }

    @Override
    public String toString() {
        return "CommentEntity{" +
                "id=" + id +
                ", playerId=" + playerId +
                ", playerName='" + playerName + '\'' +
                ", text='" + text + '\'' +
                ", rate=" + rate +
                '}';
    }
}

package br.com.solrivex.appfrota.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The single signed-in session. The fixed id makes every save replace the one row.
 */
@Entity(tableName = "session")
public class SessionEntity {
    @PrimaryKey public int id = 1;
    public String login;
    public String nomeUsuario;
    public int idEmpresa;
    public int idFilial;
    public int idFunc;
    public Integer idMotorista;
    public String token;
    public String tokenEncrypted;
    public String refreshTokenEncrypted;
    public long tokenExpiresAt;
    public long refreshTokenExpiresAt;
}

package br.com.solrivex.appfrota.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The vehicle in use. The fixed id makes every save replace the one row.
 */
@Entity(tableName = "selected_vehicle")
public class SelectedVehicleEntity {
    @PrimaryKey public int id = 1;
    public int idVeiculo;
    public String descricao;
    public String placa;
    public String codFrota;
}

package net.galnelia.example;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import net.galnelia.util.jersey.Resource;
import net.galnelia.util.jersey.WebApplicationResponse;
import net.galnelia.util.jersey.ext.freemarker.Template;
import net.galnelia.util.sql.DataSource;

/**
 * The PET table of the example database.
 */
@Path("pets")
public class PetResource extends Resource {

    /**
     * A row of PET. The getters are for the FreeMarker page.
     */
    public static class Pet {
        public int id;
        public String name;
        public String kind;

        public String getName() {
            return name;
        }

        public String getKind() {
            return kind;
        }
    }

    /**
     * All pets, as a JSON array, or as the fastpack stream when the request has an X-DirectSQLite
     * header.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ResultSet list() throws SQLException {
        String sql = below();
        /*
        SELECT ID, NAME, KIND FROM PET ORDER BY ID
        */
        return net.galnelia.util.jersey.DataSource.executeQueryWithRowCount(sql);
    }

    /**
     * All pets as an HTML page.
     */
    @GET
    @Path("page")
    @Produces(MediaType.TEXT_HTML)
    @Template("pets.ftl")
    public Map<String, Object> page() throws Exception {
        Map<String, Object> model = new HashMap<>();
        model.put("pets", DataSource.selectAsList(Pet.class));
        return model;
    }

    /**
     * The pet of the given name, or 404.
     */
    @GET
    @Path("find")
    @Produces(MediaType.APPLICATION_JSON)
    public Pet find(@QueryParam("name") String name) throws Exception {
        println("find " + name);
        Pet pet = DataSource.select(Pet.class, "SELECT * FROM PET WHERE NAME = ?", name);
        if (pet == null) {
            throw WebApplicationResponse._404_NOT_FOUND();
        }
        return pet;
    }

    /**
     * Adds a pet; a Problem tells why one could not be added.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Object add(Pet pet) throws Exception {
        try {
            DataSource.insert(pet);
        } catch (SQLException e) {
            return new Problem(409, "Pet not added", e.getMessage());
        }
        println("added " + pet.name);
        return pet;
    }
}

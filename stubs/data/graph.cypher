// Stand-in data, not part of the library: the small graph that the Neo4j stand-in
// (GraphStubServers) loads at start.
// Persons: 11111111A and 22222222B are aliases of one golden record; 33333333C has none.
CREATE (p1:Persona {document: '11111111A', idPerssCens: '1001'}),
       (p2:Persona {document: '22222222B', idPerssCens: '1002'}),
       (p3:Persona {document: '33333333C', idPerssCens: '1003'}),
       (g1:GoldenId {idPersCens: 'G0001'}),
       (g1)-[:alias]->(p1), (g1)-[:alias]->(p2),
// Entities
       (act:Entitat {clauEntitat: '1|6267963', codiEntitat: '13', entitat: 'Activitat', consolidat: 'true', exercici: '2023'}),
       (pad:Entitat {clauEntitat: '81|0001', codiEntitat: '81', entitat: 'Padro', consolidat: 'true', exercici: '2023', codiTipusPadro: 'IVTM'}),
       (veh1:Entitat {clauEntitat: '12|1234ABC', codiEntitat: '12', entitat: 'Vehicle', consolidat: 'true', exercici: '2022'}),
       (veh2:Entitat {clauEntitat: '12|5678DEF', codiEntitat: '12', entitat: 'Vehicle', consolidat: 'true', exercici: '2024'}),
       (imm:Entitat {clauEntitat: '11|IMM01', codiEntitat: '11', entitat: 'Immoble', consolidat: 'true', exercici: '2023'}),
       (immOld:Entitat {clauEntitat: '11|IMM02', codiEntitat: '11', entitat: 'Immoble', consolidat: 'false', exercici: '2019'}),
       (alt:Entitat {clauEntitat: '50|ALT01', codiEntitat: '50', entitat: 'Altres', consolidat: 'true', exercici: '2023'}),
       (exp:Entitat {clauEntitat: '18|EXP01', codiEntitat: '18', entitat: 'Expedient', consolidat: 'true', exercici: '2024'}),
// Persons to entities, with a property key that holds a space
       (p1)-[:rel_persona_entitat {relacioEntitat: 'TITULAR', `data inici`: '2019-03-01'}]->(act),
       (p1)-[:rel_persona_entitat {relacioEntitat: 'TITULAR', `data inici`: '2021-06-15'}]->(pad),
       (p2)-[:rel_persona_entitat {relacioEntitat: 'COTITULAR', `data inici`: '2023-01-10'}]->(imm),
       (p3)-[:rel_persona_entitat {relacioEntitat: 'TITULAR'}]->(veh2),
       (p1)-[:rel_persona_persona {relacio: 'REPRESENTANT'}]->(p3),
// Entities to entities: act reaches exp at the fourth level, through veh1
       (act)-[:rel_entre_entitats]->(veh1), (act)-[:rel_entre_entitats]->(veh2),
       (act)-[:rel_entre_entitats]->(pad), (act)-[:rel_entre_entitats]->(imm),
       (act)-[:rel_entre_entitats]->(immOld), (act)-[:rel_entre_entitats]->(alt),
       (pad)-[:rel_entre_entitats]->(veh1), (veh1)-[:rel_entre_entitats]->(exp),
// Documents
       (d1:Document {idMongo: 'doc-001', tipus: 'Liquidacio'}),
       (d2:Document {idMongo: 'doc-002', tipus: 'Notificacio'}),
       (act)-[:REL_DOCUMENTS]->(d1), (veh1)-[:REL_DOCUMENTS]->(d1), (immOld)-[:REL_DOCUMENTS]->(d1),
       (act)-[:REL_DOCUMENTS]->(d2),
       (p1)-[:REL_DOCUMENTS]->(d1), (p2)-[:REL_DOCUMENTS]->(d2)

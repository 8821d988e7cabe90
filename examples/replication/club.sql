-- The replicated example table (runtime/load/navajo.dbreplication-demo.cfg), made by the Oracle stand-in at start
CREATE TABLE CLUB (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(100), CITY VARCHAR2(100))
